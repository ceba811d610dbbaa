package kd.bos.mservice.monitor.lang;

import kd.bos.bundle.Resources;
import kd.bos.mservice.monitor.healthmanage.Constant;

/**
 * Resource projects of this module; texts are looked up by key, with the default text as fallback.
 */
public enum LangRes {

    healthmanage(Constant.BOS_HEALTHMANAGE);

    private final String project;

    LangRes(String project) {
        this.project = project;
    }

    public String getString(String key, String defaultText, Object... args) {
        return Resources.get(project, key, defaultText, args);
    }
}
