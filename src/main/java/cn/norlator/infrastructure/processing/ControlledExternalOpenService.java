/*
 * Opens an encrypted asset in the system's default application by staging a decrypted copy for one
 * hour and passing its path to Desktop. Each open returns its stage id, which is tracked until
 * closeLease consumes it, and close consumes every lease still tracked.
 */
package cn.norlator.infrastructure.processing;

import java.time.Duration;
import java.util.Map;

/// 用系统程序打开文件必须经明确确认；Desktop 不受支持时视为不可用。
public final class ControlledExternalOpenService implements AutoCloseable {
    private final StagedInputService staging;
    private final Map<String, String> active = new java.util.concurrent.ConcurrentHashMap<>();
    public ControlledExternalOpenService(StagedInputService staging) { this.staging = staging; }

    public String openAfterConfirmation(String encryptedRelativePath, String originalName, boolean confirmed) throws Exception {
        if (!confirmed) throw new SecurityException("external open requires explicit confirmation");
        if (!java.awt.Desktop.isDesktopSupported()) throw new IllegalStateException("system application open is unavailable");
        String stageId = staging.stage(encryptedRelativePath, originalName, Duration.ofHours(1));
        var path = staging.resolveForJavaParser(stageId);
        // Tracked before the open call, so a copy staged for a failed open is still consumed by
        // close.
        active.put(stageId, originalName);
        java.awt.Desktop.getDesktop().open(path.toFile());
        return stageId;
    }
    public void closeLease(String stageId) throws Exception { active.remove(stageId); staging.consume(stageId); }
    public String deletionNotice() {
        return "临时副本会在关闭、退出或下次启动时重试清理；SSD 无法保证已写入扇区的物理擦除。";
    }
    /**
     * Iterates a copy because closeLease removes keys, and failures are ignored so one lease
     * cannot block the rest.
     */
    @Override public void close() { for (var id : java.util.List.copyOf(active.keySet())) try { closeLease(id); } catch (Exception ignored) {} }
}
