/*
 * ConfigXmlHandler fills these fields with Class.getField on each attribute's name, so every field
 * must stay public and spelled exactly like its attribute, case included. A renamed field is
 * silently skipped and keeps "n". Each getter returns the raw string.
 */
package com.cylalix.audio.config.D;

/**
 * The tuning of driver D for one phone model, as read from a mobileConfig entry. "n" leaves a
 * setting as it is. An entry without a model applies to any phone.
 */
public class MobileConfig {
    /**
     * Null marks an entry for any phone; otherwise it is compared with Build.MODEL ignoring case.
     */
    public String model = null;
    public String MinAmplitude = "n";
    public String PCMBuffer = "n";
    public String SampleRate = "n";
    public String ResponseDelayFir = "n";
    public String Timeout = "n";
    public String PlayDelay = "n";
    public String InitTrackArgs = "n";
    public String MaxAmplitude = "n";
    public String PreLength = "n";
    public String EndLength = "n";
    public String ResponseDelay = "n";
    public String ResponsePreLength = "n";
    /**
     * Lower case, unlike its neighbours, because it must match the attribute name "immediate".
     */
    public String immediate = "n";
    /**
     * The leading underscore is part of the attribute name it has to match.
     */
    public String _support_3675_only = "n";

    public String getMinAmplitude() {
        return MinAmplitude;
    }

    public String getPCMBuffer() {
        return PCMBuffer;
    }

    public String getSampleRate() {
        return SampleRate;
    }

    public String getResponseDelayFir() {
        return ResponseDelayFir;
    }

    public String getTimeout() {
        return Timeout;
    }

    public String getPlayDelay() {
        return PlayDelay;
    }

    public String getInitTrackArgs() {
        return InitTrackArgs;
    }

    public String getMaxAmplitude() {
        return MaxAmplitude;
    }

    public String getPreLength() {
        return PreLength;
    }

    public String getEndLength() {
        return EndLength;
    }

    public String getResponseDelay() {
        return ResponseDelay;
    }

    public String getResponsePreLength() {
        return ResponsePreLength;
    }

    public String getImmediate() {
        return immediate;
    }

    public String get_support_3675_only() {
        return _support_3675_only;
    }
}
