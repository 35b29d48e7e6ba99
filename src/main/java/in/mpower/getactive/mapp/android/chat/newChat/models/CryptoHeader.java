package in.mpower.getactive.mapp.android.chat.newChat.models;

/**
 * Holds two integers, ver and msv, and a hash string, carried alongside encoded message content.
 * The two-argument constructor leaves hash null, and ints that are never set stay 0.
 */
public class CryptoHeader {

    public void setHash(String hash) {
        this.hash = hash;
    }

    public void setMsv(int msv) {
        this.msv = msv;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    private int ver, msv;
    private String hash;

    public CryptoHeader() {

    }

    public CryptoHeader(int ver, int msv, String hash) {
        this.ver = ver;
        this.msv = msv;
        this.hash = hash;
    }

    public int getVer() {
        return ver;
    }

    public int getMsv() {
        return msv;
    }

    public String getHash() {
        return hash;
    }

    public CryptoHeader(int ver, int msv) {
        this.ver = ver;
        this.msv = msv;
    }
}
