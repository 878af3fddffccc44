/*
 * Maps the build's flavor string to a Flavor value and a product name for display. getProductName
 * relies on getCurrentFlavor, which only ever returns DANALOCK or MYLOCK.
 */
package dk.prirevel.danalock;

public class BuildFlavor {
	private static final String PRODUCT_MYLOCK = "MyLock";
	private static final String PRODUCT_DANALOCK = "Danalock";
	private static final String PRODUCT_GERDALOCK = "Gerdalock";

	private static final String FLAVOR_MYLOCK = "mylock";
	private static final String FLAVOR_DANALOCK = "danalock";
	private static final String FLAVOR_GERDALOCK = "gerdalock";
	private static final String FLAVOR_JELDWEN = "jeldwen";
	
	public enum Flavor {
		UNKNOWN,
		DANALOCK,
		JELDWEN,
		GERDALOCK,
		MYLOCK
	}
    /**
     * This is a substring test, so any flavor containing "danalock" gives DANALOCK and every other
     * flavor gives MYLOCK; "mylock" gives MYLOCK.
     */
    public static Flavor getCurrentFlavor(){
    	if (BuildConfig.FLAVOR.contains(FLAVOR_DANALOCK))
    		return Flavor.DANALOCK;
    	else
    		return Flavor.MYLOCK;
    }
    public static String getProductName(){
    	Flavor flavor = getCurrentFlavor();
    	// This default is kept for Flavor values that have no case below, such as UNKNOWN and
    	// JELDWEN.
    	String name = "Danalock";
    	switch (flavor) {
    	case DANALOCK:
    		name = PRODUCT_DANALOCK;
    		break;
    	case GERDALOCK:
    		name = PRODUCT_GERDALOCK;
    		break;
    	case MYLOCK:
    		name = PRODUCT_MYLOCK;
    		break;
    	}
    	return name;
    }
}
