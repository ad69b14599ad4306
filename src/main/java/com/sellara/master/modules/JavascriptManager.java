/*
 * Process-wide registry that offers a JavaScript alert event to handlers in the order they were
 * added. The first handler returning true consumes the event, and later handlers are not called. A
 * false result means no handler took it.
 */
package com.sellara.master.modules;

import java.util.ArrayList;

public class JavascriptManager
{
    private static JavascriptManager sharedInstance = new JavascriptManager();

    private ArrayList<JavascriptHandlerInterface> handlers;

    private JavascriptManager()
    {
        handlers = new ArrayList<>();
    }

    public static JavascriptManager getInstance()
    {
        return sharedInstance;
    }

    public JavascriptManager addHandler(JavascriptHandlerInterface handler)
    {
        handlers.add(handler);
        // Returning the manager lets several addHandler calls be chained.
        return this;
    }

    public boolean onJsAlert(String event)
    {
        for (JavascriptHandlerInterface handler : handlers)
        {
            if (handler.onJsAlert(event))
            {
                return true;
            }
        }
        return false;
    }

    public interface JavascriptHandlerInterface
    {
        public boolean onJsAlert(String event);
    }
}
