/*
 * Holds the constants for the two photo-frame versions: their page paths, check-API templates,
 * version numbers, and where downloaded frame images are saved and unpacked. PhotoframeUrl joins a
 * slug with the page path for a version.
 */
package com.sellara.master.photoframe;

public class PhotoFrameConst {
    public static final String HREF_PHOTO_FRAMES_V2 = "/new_photoframes/starting";
    public static final String HREF_PHOTO_FRAMES_V1 = "/photoframes/starting";

    /**
     * The %d placeholder takes the version number through String.format.
     */
    public static final String CHECK_PHOTO_FRAME_v2 = "/api/new_photoframes/check?os=android&version=%d";
    public static final String CHECK_PHOTO_FRAME_v1 = "/api/photoframes/check?os=android&version=%d";

    public static final int VERSION_OLD = 1;
    public static final int VERSION_NEW = 2;

    // Name of folder when extract IMG
    public static final String FOLDER_EXTRACT_NAME = "images";
    public static final String FIILE_NAME_IMG_DOWNLOAD = "images.zip";


    public static String PhotoframeUrl(String CurrentSlug, int version){
        String Slug_path;
        // Only VERSION_OLD gets the old path; e.g. slug "shop" with version 1 gives
        // "shop/photoframes/starting", and any other version gives
        // "shop/new_photoframes/starting".
        if(version==VERSION_OLD){

            Slug_path = CurrentSlug + PhotoFrameConst.HREF_PHOTO_FRAMES_V1;
        }else{
            Slug_path = CurrentSlug + PhotoFrameConst.HREF_PHOTO_FRAMES_V2;
        }
        return Slug_path;
    }
}
