package syviRel.network;

/**
 * The per-account file-transfer side of the messenger network. The network classes take it in
 * their constructors, but no call in this app transfers files through it, so it holds nothing.
 */
public class FileRequestMessangerRx {

    private static final FileRequestMessangerRx[] instances = new FileRequestMessangerRx[3];

    public static synchronized FileRequestMessangerRx getInstance(int account) {
        if (instances[account] == null) {
            instances[account] = new FileRequestMessangerRx();
        }
        return instances[account];
    }
}
