// Local stand-ins for the SDK's servers, all on loopback:
//   DynamoDB  - npm dynalite            (port DYNAMODB_PORT, default 4567)
//   Kinesis   - npm kinesalite          (port KINESIS_PORT,  default 4568)
//   sign-in   - a plain stand-in here   (port SIGNIN_PORT,   default 4569): POST .../authenticate
// Usage: node stubs/servers.js [definitions.json]
// Creates the control table, the events table and the log stream, loads the event definitions
// from the file (default: sample-events.json beside this script), prints "ready" and serves
// until it is killed.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const HOST = '127.0.0.1';
const DYNAMODB_PORT = +(process.env.DYNAMODB_PORT || 4567);
const KINESIS_PORT = +(process.env.KINESIS_PORT || 4568);
const SIGNIN_PORT = +(process.env.SIGNIN_PORT || 4569);

const CONTROL = { table: 'galdelia_control', hashCol: 'hash_key', hashVal: 'BA-00000000-0000-4000-8000-FFFFFFFFFFFF', rangeCol: 'secondary_key', rangeVal: 'control' };
const EVENTS = { table: 'galdelia_events', hashCol: 'hash_key', hashVal: 'EV-sample', rangeCol: 'secondary_key', prefix: 'events_' };
const STREAM = 'galdelia_log';
const CHUNK = 400;

// One AWS JSON call. The stand-ins check that a request is signed, not the signature itself.
function aws(port, target, contentType, body) {
  const data = JSON.stringify(body);
  return new Promise((resolve, reject) => {
    const req = http.request({
      host: HOST, port, method: 'POST', path: '/',
      headers: {
        'Content-Type': contentType, 'X-Amz-Target': target, 'Content-Length': Buffer.byteLength(data),
        'X-Amz-Date': '20260101T000000Z',
        'Authorization': 'AWS4-HMAC-SHA256 Credential=local/20260101/us-east-1/service/aws4_request, SignedHeaders=host;x-amz-date, Signature=00',
      },
    }, (res) => {
      let text = '';
      res.on('data', (c) => { text += c; });
      res.on('end', () => (res.statusCode < 400 ? resolve(JSON.parse(text || '{}')) : reject(new Error(target + ': ' + text))));
    });
    req.on('error', reject);
    req.end(data);
  });
}
const dynamo = (op, body) => aws(DYNAMODB_PORT, 'DynamoDB_20120810.' + op, 'application/x-amz-json-1.0', body);
const kinesis = (op, body) => aws(KINESIS_PORT, 'Kinesis_20131202.' + op, 'application/x-amz-json-1.1', body);

function createTable(t) {
  return dynamo('CreateTable', {
    TableName: t.table,
    AttributeDefinitions: [{ AttributeName: t.hashCol, AttributeType: 'S' }, { AttributeName: t.rangeCol, AttributeType: 'S' }],
    KeySchema: [{ AttributeName: t.hashCol, KeyType: 'HASH' }, { AttributeName: t.rangeCol, KeyType: 'RANGE' }],
    ProvisionedThroughput: { ReadCapacityUnits: 5, WriteCapacityUnits: 5 },
  });
}

// The definitions JSON is split over "value" rows whose keys share the prefix; the control row
// points at them and says when they were modified.
async function loadDefinitions(text) {
  const rows = Math.ceil(text.length / CHUNK);
  for (let i = 0; i < rows; i++) {
    await dynamo('PutItem', {
      TableName: EVENTS.table,
      Item: {
        [EVENTS.hashCol]: { S: EVENTS.hashVal },
        [EVENTS.rangeCol]: { S: EVENTS.prefix + String(i).padStart(4, '0') },
        value: { S: text.slice(i * CHUNK, (i + 1) * CHUNK) },
      },
    });
  }
  await dynamo('PutItem', {
    TableName: CONTROL.table,
    Item: {
      [CONTROL.hashCol]: { S: CONTROL.hashVal },
      [CONTROL.rangeCol]: { S: CONTROL.rangeVal },
      enabled: { S: '1' },
      events_table_name: { S: EVENTS.table },
      events_hash_key_name: { S: EVENTS.hashCol },
      events_hash_key_value: { S: EVENTS.hashVal },
      events_secondary_key_name: { S: EVENTS.rangeCol },
      events_secondary_key_prefix: { S: EVENTS.prefix },
      modified: { N: String(Math.floor(Date.now() / 1000)) },
      request_token: { S: 'local' },
      update_version: { S: '1' },
      version: { S: '1.0' },
    },
  });
  return rows;
}

// Sign-in stand-in: answers the version 1.0 activation document for any request that carries a
// request_token and a signature, keeping the user identifier sent or issuing a new one.
function signIn(req, res) {
  let text = '';
  req.on('data', (c) => { text += c; });
  req.on('end', () => {
    let body = {};
    try { body = JSON.parse(text); } catch (e) { /* answered 400 below */ }
    if (req.method !== 'POST' || !req.url.split('?')[0].endsWith('/authenticate')) {
      res.writeHead(404).end();
      return;
    }
    if (!body.request_token || !body.signature) {
      res.writeHead(400, { 'Content-Type': 'application/json' }).end('{"error":"request_token and signature are required"}');
      return;
    }
    const identifier = (body.user && body.user.identifier) || crypto.randomUUID().replace(/-/g, '');
    const now = Math.floor(Date.now() / 1000);
    res.writeHead(200, { 'Content-Type': 'application/json' }).end(JSON.stringify({
      version: '1.0',
      access_token: { value: crypto.randomBytes(16).toString('hex'), created_at: now },
      user: { identifier },
      aws: {
        access_key_id: 'local', secret_access_key: 'local', session_token: 'local',
        expired_at: new Date((now + 24 * 3600) * 1000).toISOString(),
        dynamo: {
          control: {
            table_name: CONTROL.table,
            hash_key: { column_name: CONTROL.hashCol, value: CONTROL.hashVal },
            secondary_key: { column_name: CONTROL.rangeCol, value: CONTROL.rangeVal },
          },
        },
        kinesis: { stream: STREAM, hash: crypto.createHash('sha1').update(identifier).digest('hex') },
      },
    }));
  });
}

function listen(server, port) {
  return new Promise((resolve, reject) => server.listen(port, HOST, resolve).on('error', reject));
}

async function main() {
  const file = process.argv[2] || path.join(__dirname, 'sample-events.json');
  const definitions = JSON.stringify(JSON.parse(fs.readFileSync(file, 'utf8')));
  await listen(require('dynalite')({ createTableMs: 0, deleteTableMs: 0, updateTableMs: 0 }), DYNAMODB_PORT);
  await listen(require('kinesalite')({ createStreamMs: 0, deleteStreamMs: 0, updateStreamMs: 0, shardLimit: 10 }), KINESIS_PORT);
  await listen(http.createServer(signIn), SIGNIN_PORT);
  await createTable(CONTROL);
  await createTable(EVENTS);
  await kinesis('CreateStream', { StreamName: STREAM, ShardCount: 1 });
  const rows = await loadDefinitions(definitions);
  console.log(`ready: dynamodb http://${HOST}:${DYNAMODB_PORT} kinesis http://${HOST}:${KINESIS_PORT} ` +
    `sign-in http://${HOST}:${SIGNIN_PORT}/api/ (${rows} definition rows from ${file})`);
}

main().catch((e) => { console.error(e); process.exit(1); });
