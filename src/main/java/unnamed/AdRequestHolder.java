package unnamed;

import com.google.android.gms.ads.AdRequest;

/** Holds the one ad request that every screen loads its ads with. */
public class AdRequestHolder {

    private static AdRequestHolder instance;
    /**
     * Built once and reused for every load.
     */
    private final AdRequest request = new AdRequest.Builder().build();

    public static AdRequestHolder getI() {
        // Created lazily on the first call.
        if (instance == null) {
            instance = new AdRequestHolder();
        }
        return instance;
    }

    public AdRequest myreq() {
        return request;
    }
}
