/*
 * Pairs a module's descriptive info with the jar whose entries SourceCodeParser reads as sources.
 * Both values are set once in the constructor and never change.
 */
package com.calnolio.translation.parser;

import com.calnolio.translation.ModuleMetaInfo;

import java.io.File;

public class ModuleArtifact {

    private final ModuleMetaInfo moduleMetaInfo;
    private final File jarFile;

    public ModuleArtifact(final ModuleMetaInfo moduleMetaInfo, final File jarFile) {
        this.moduleMetaInfo = moduleMetaInfo;
        this.jarFile = jarFile;
    }

    public ModuleMetaInfo getModuleMetaInfo() {
        return moduleMetaInfo;
    }

    public File getJarFile() {
        return jarFile;
    }
}
