package org.galvirio.ccs.subsystem.motorplatform.bus;

import java.io.Serializable;
import java.util.List;

/**
 * Stand-in for the motor platform's configuration frame: the axes, their units and the named
 * inputs and outputs.
 */
public class PlatformConfig implements Serializable {

    private final List<String> axisNames;

    private final List<String> capture;

    private final List<String> digitalInputNames;

    private final List<String> digitalOutputNames;

    private final List<String> analogInputDescriptions;

    private final String configurationName;

    private final List<String> units;

    public PlatformConfig(final List<String> axisNames, final List<String> capture,
            final List<String> digitalInputNames, final List<String> digitalOutputNames,
            final List<String> analogInputDescriptions, final String configurationName, final List<String> units) {
        this.axisNames = axisNames;
        this.capture = capture;
        this.digitalInputNames = digitalInputNames;
        this.digitalOutputNames = digitalOutputNames;
        this.analogInputDescriptions = analogInputDescriptions;
        this.configurationName = configurationName;
        this.units = units;
    }

    public List<String> getAxisNames() {
        return axisNames;
    }

    public List<String> getCapture() {
        return capture;
    }

    public List<String> getDigitalInputNames() {
        return digitalInputNames;
    }

    public List<String> getDigitalOutputNames() {
        return digitalOutputNames;
    }

    public List<String> getAnalogInputDescriptions() {
        return analogInputDescriptions;
    }

    public String getConfigurationName() {
        return configurationName;
    }

    public List<String> getUnits() {
        return units;
    }
}
