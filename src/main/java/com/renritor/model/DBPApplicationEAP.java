package com.renritor.model;

import java.time.LocalDateTime;

/**
 * An application that takes part in the Early Access Program.
 */
public interface DBPApplicationEAP {

    /**
     * True when this build is an early access build.
     */
    boolean isEarlyAccessBuild();

    LocalDateTime getBuildDate();

    /**
     * True when the application holds an early access license.
     */
    boolean isEarlyAccessProgram();
}
