// Stand-in for the Sandrios camera library (com.sandrios.sandriosCamera): a captured file and its media type (0 = photo).
package com.sandrios.sandriosCamera.internal.manager;

public class CameraOutputModel {
    private final int type;
    private final String path;

    public CameraOutputModel(int type, String path) {
        this.type = type;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
