// Stand-in for the host platform (kd.bos): request context (current user from system property currUserId, default 1).
package kd.bos.context;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("currUserId", "1"));
    }
}
