package cn.norlator.stubs;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the VB-Audio Virtual Cable driver: Java Sound lists one capture mixer named like the
 * cable's, so the recording probe can find it. No line of it can be opened.
 */
public final class VirtualCableMixerProvider extends MixerProvider {
    private static final Mixer.Info CABLE = new CableInfo();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {CABLE};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        // Throws even for its listed CABLE; MixerProvider's contract returns that mixer.
        throw new IllegalArgumentException("the virtual cable stand-in has no audio lines");
    }

    private static final class CableInfo extends Mixer.Info {
        private CableInfo() {
            super("CABLE Output (VB-Audio Virtual Cable)", "VB-Audio", "Stand-in capture endpoint", "1.0");
        }
    }
}
