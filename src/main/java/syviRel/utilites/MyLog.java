package syviRel.utilites;

/**
 * App log; hands on to ir.velsavan.iptv.logger.MyLog (messages only while debugging,
 * exceptions always). isDebugAble starts with that logger's setting.
 */
public class MyLog {

    public static boolean isDebugAble = ir.velsavan.iptv.logger.MyLog.isDebugAble;

    public static void e(String tag, String message) {
        ir.velsavan.iptv.logger.MyLog.e(tag, message);
    }

    public static void handleException(Throwable e) {
        ir.velsavan.iptv.logger.MyLog.handleException(e instanceof Exception ? (Exception) e : new Exception(e));
    }
}
