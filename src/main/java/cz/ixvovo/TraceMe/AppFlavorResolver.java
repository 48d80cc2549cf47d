/*
 * Picks the build flavor from the running app's package name, so one code base can tell its builds
 * apart at runtime; any unrecognised package name resolves to Flavor.Test.
 */
package cz.ixvovo.TraceMe;

public class AppFlavorResolver {
	public static Flavor getFlavor() {
		String id = TraceMeApp.getInstance().getPackageName();
		// Only exact, case-sensitive matches count, so a package name with any extra suffix falls
		// through to Test.
		return id.equals("cz.sherlogtrace.telefonica.traceme") ? Flavor.O2CC : id.equals("cz.sherlogtrace.traceme") ? Flavor.STO : id.equals("cz.sherlogtrace.movistarpe.traceme") ? Flavor.MoviStarPeru : id.equals("cz.sherlogtrace.movistarar.traceme") ? Flavor.MoviStarArgentina : id.equals("cz.sherlogtrace.movistarcl.traceme") ? Flavor.MoviStarChile :id.equals("cz.sherlogtrace.traceme.colombia") ? Flavor.TraceMeColumbia : id.equals("cz.sherlogtrace.traceme.mexico") ? Flavor.TraceMeMexico : Flavor.Test;
	}
	
	public enum Flavor {
		O2CC, MoviStarChile, STO, Test, MoviStarPeru, MoviStarArgentina, TraceMeMexico, TraceMeColumbia
	}
}
