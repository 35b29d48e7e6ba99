package in.mpower.getactive.mapp.android.chat.newChat.models;

import in.mpower.getactive.mapp.android.chat.newChat.enums.FbNodeStatus;

/**
 * Pairs a ConvMappedObject with an FbNodeStatus. Only the implicit no-arg constructor exists, so
 * both fields start null until their setters are called.
 */
public class ConversationMapInfo {
    public void setConvMappedObject(ConvMappedObject convMappedObject) {
        this.convMappedObject = convMappedObject;
    }

    public void setStatus(FbNodeStatus status) {
        this.status = status;
    }

    private ConvMappedObject convMappedObject;
    private FbNodeStatus status;

    public ConvMappedObject getConvMappedObject() {
        return convMappedObject;
    }

    public FbNodeStatus getStatus() {
        return status;
    }
}
