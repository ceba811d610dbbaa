// Platform stand-in: facts about the running process and its OS.
package kd.bos.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class EnvUtils {

    public static long getPid() {
        return ProcessHandle.current().pid();
    }

    public static boolean isRunningInsideContainer() {
        if (Files.exists(Paths.get("/.dockerenv"))) {
            return true;
        }
        Path cgroup = Paths.get("/proc/1/cgroup");
        try {
            String s = Files.exists(cgroup) ? new String(Files.readAllBytes(cgroup)) : "";
            return s.contains("docker") || s.contains("kubepods") || s.contains("containerd");
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
