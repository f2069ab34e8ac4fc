package pt.beware.buscore;

/**
 *  Wrapper class for the AndroidManifest.xml file.
 *
 */
public final class Manifest {
    
    /**
     * These strings must match the permission names declared in AndroidManifest.xml.
     */
    public static final class permission {

        /** Permission for GCM. */
        public static final String C2D_MESSAGE = "com.example.transit.permission.C2D_MESSAGE";
        
        /** Permission to receive data necessary for the Google Maps Android API. */
        public static final String MAPS_RECEIVE = "com.example.transit.permission.MAPS_RECEIVE";
        
    }

}
