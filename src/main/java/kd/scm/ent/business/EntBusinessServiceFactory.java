/*
 * Keeps one shared instance of each of three service implementations, keyed by interface, and
 * returns it only for the STANDARD scene. Any other scene, or an interface with no entry, throws a
 * KDBizException whose localized message carries the interface name and the scene.
 */
package kd.scm.ent.business;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.scm.ent.business.prodpool.service.EntProdPoolService;
import kd.scm.ent.business.prodpool.service.impl.EntProdPoolServiceImpl;
import kd.scm.ent.business.prodrequest.service.EntProdAuditService;
import kd.scm.ent.business.prodrequest.service.impl.EntProdAuditServiceImpl;
import kd.scm.ent.business.service.EntProdPoolCommandService;
import kd.scm.ent.business.service.impl.EntProdPoolCommandServiceImpl;

/**
 * Hands out the module's service implementations by interface and scene.
 */
public final class EntBusinessServiceFactory {
    private static final String STANDARD = "STANDARD";
    /**
     * Filled once in the static initializer and only read afterwards, so every caller of one
     * interface gets the same instance.
     */
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(EntProdPoolService.class, new EntProdPoolServiceImpl());
        SERVICES.put(EntProdAuditService.class, new EntProdAuditServiceImpl());
        SERVICES.put(EntProdPoolCommandService.class, new EntProdPoolCommandServiceImpl());
    }

    private EntBusinessServiceFactory() {
    }

    public static <T> T getServiceThrowable(Class<T> type, String scene) {
        // A null scene is handled here because equals is called on the constant, and it ends in
        // the exception below like any other non-STANDARD scene.
        Object service = STANDARD.equals(scene) ? SERVICES.get(type) : null;
        if (service == null) {
            throw new KDBizException(ResManager.loadKDString("未找到服务{0}（{1}）的实现。",
                "EntBusinessServiceFactory_0", "scm-ent-opplugin", type.getName(), scene));
        }
        // The cast is checked at runtime, so an entry stored under a mismatched interface fails
        // with ClassCastException instead of returning.
        return type.cast(service);
    }
}
