package cn.galvevio.api.data.switching;

/**
 * A named on/off switch that can be flipped at runtime.
 */
public interface InternalSwitch {

    boolean isEnabled();

    void switchOn();

    void switchOff();

    String name();
}
