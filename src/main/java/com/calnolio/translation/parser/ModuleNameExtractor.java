package com.calnolio.translation.parser;

import com.calnolio.translation.ModuleMetaInfo;

/**
 * Implement this interface to provide custom info extraction for a given file.
 *
 * If no implementation is reasonable the {@link #EMPTY} implementation can be used, which will always return "undefined" as path
 */
public interface ModuleNameExtractor {

    /**
     *
     * @param projectName - the name of the project to parse
     * @param absoluteLocalPath - the absolute filepath
     * @return - a {@link ModuleMetaInfo module description} for the current file
     */
    ModuleMetaInfo extractFromLocalFile(final String projectName, final String absoluteLocalPath);

    /**
     * This implementation will always return "undefined" as paths
     */
    static final ModuleNameExtractor EMPTY = (projectName, absoluteLocalPath) -> new ModuleMetaInfo("undefined", "Default", "1.0.0");
}
