/*
 * Looks up Action implementations by name through the platform ExtensionFactory, using one shared
 * factory for the Action type.
 */
package kd.bos.mservice.monitor.action;

import kd.bos.extension.ExtensionFactory;

/**
 * @description:行为执行器
 */
public class ActionFactory {

    private static ExtensionFactory<Action> lookupFactory = ExtensionFactory.getExtensionFacotry(Action.class);

    public static Action getExcutor(String action) {
        return lookupFactory.getExtension(action, false);
    }
}
