/*
 * Hands out one lazily built PostUtils, FileUtils and ProfileUtils per locator, all tied to the
 * profile id given at construction. Each getter uses double-checked locking on a volatile field,
 * so concurrent first calls build a single instance. PostUtils gets profileUseCase, which forwards
 * story-status work to ProfileUtils. clear tears the helpers down and nulls them, so later getter
 * calls build fresh ones.
 */
package ir.jallavan.rubinonew;

import io.reactivex.disposables.CompositeDisposable;

import ir.jallavan.rubinonew.model.RubinoProfileObject;

import java.util.ArrayList;

public class RubinoServiceLocator {
    volatile ProfileUtils profileUtils;
    volatile PostUtils postUtils;
    volatile FileUtils fileUtils;
    String profileId;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Goes through getProfileUtils rather than the field, so ProfileUtils is built on demand if
     * nothing asked for it yet.
     */
    private final ProfileUseCase profileUseCase = new ProfileUseCase() {
        @Override
        public void processProfileStoryStatus(int currentAccount, ArrayList<RubinoProfileObject> objects) {
            getProfileUtils(currentAccount).processProfileStoryStatus(objects);
        }
    };

    public RubinoServiceLocator(String profileId) {
        this.profileId = profileId;
    }

    public PostUtils getPostUtils(int currentAccount) {
        PostUtils result = postUtils;
        if (result == null) {
            // The lock is the class object, shared by every locator instance. currentAccount
            // matters only on the building call; later calls return the cached instance whatever
            // account they pass.
            synchronized (PostUtils.class) {
                result = postUtils;
                if (result == null) {
                    result = new PostUtils(currentAccount, profileId, profileUseCase);
                    postUtils = result;
                }
            }
        }
        return result;
    }

    public FileUtils getFileUtils(int currentAccount) {
        FileUtils result = fileUtils;
        if (result == null) {
            synchronized (FileUtils.class) {
                result = fileUtils;
                if (result == null) {
                    result = new FileUtils(currentAccount);
                    fileUtils = result;
                }
            }
        }
        return result;
    }

    public ProfileUtils getProfileUtils(int currentAccount) {
        ProfileUtils result = profileUtils;
        if (result == null) {
            synchronized (ProfileUtils.class) {
                result = profileUtils;
                if (result == null) {
                    result = new ProfileUtils(currentAccount, profileId);
                    profileUtils = result;
                }
            }
        }
        return result;
    }

    public void clear(int currentAccount, boolean isUserDestroy) {
        // The null check avoids building a helper just to clear it.
        if (profileUtils != null) {
            getProfileUtils(currentAccount).clear();
        }
        profileUtils = null;

        if (postUtils != null) {
            getPostUtils(currentAccount).clear();
        }
        postUtils = null;

        // Only FileUtils receives isUserDestroy; the other helpers clear without it.
        if (fileUtils != null) {
            getFileUtils(currentAccount).clear(isUserDestroy);
        }
        fileUtils = null;
    }
}
