/*
 * Exposes one integer resource identifier as a static constant.
 */
package androidx.room;

public final class R$integer {
    public static final int status_bar_notification_info_maxnum = 0x7f0b001f;

    /**
     * Private constructor blocks instantiation.
     */
    private R$integer() {
    }
}
