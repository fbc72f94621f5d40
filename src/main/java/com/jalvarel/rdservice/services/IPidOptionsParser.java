package com.jalvarel.rdservice.services;

import com.jalvarel.rdservice.entities.PidOptions;

/**
 * Service for parsing/deserialization of Pid Options string.
 *
 */
public interface IPidOptionsParser {
    /**
     * Parses and deserializes the Pid Options string.
     *
     * @param pidOptions
     *            The Pid Options string
     * @return A corresponding Pid Options object
     */
    PidOptions parse(String pidOptions);
}
