/*
 * Android service that records level settings per id through loadLevel. getKey later passes the
 * stored level and extra bytes, together with the seed, to the subclass's getKeyFromSeed. Remote
 * callers reach both methods through the binder returned by onBind.
 */
package com.pelvono.plasma;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

public abstract class AbstractSeedKeyService extends Service implements IExtensibleSecurity {
    public static final String ACTION_GET_SEED_FROM_KEY = "com.pelvono.action.GET_SEED_FROM_KEY";
    /**
     * Maps boxed int ids to Args and is guarded by its own lock; loading the same id again
     * replaces the earlier entry.
     */
    protected final HashMap args = new HashMap();
    private final AbstractSeedKeyService$AbstractSeedKeyServiceBinder binder = new AbstractSeedKeyService$AbstractSeedKeyServiceBinder(this);

    protected byte[] getKey(int id, byte[] seed) {
        AbstractSeedKeyService$Args levelArgs;
        synchronized (this.args) {
            levelArgs = (AbstractSeedKeyService$Args) this.args.get(id);
            // If no level was loaded for this id, the result is null, which the stub sends back as
            // a null array.
            if (levelArgs == null)
                return null;
        }
        // The key is computed outside the lock, so a slow computation does not block loadLevel.
        return getKeyFromSeed(levelArgs.level, seed,
                levelArgs.extraBytes);
    }

    @Override
    public abstract byte[] getKeyFromSeed(int level, byte[] seed, byte[] extraBytes);

    protected void loadLevel(int id, String name,
            int level, byte[] extraBytes) {
        synchronized (this.args) {
            this.args.put(id, new AbstractSeedKeyService$Args(
                    name, level, extraBytes));
        }
    }

    protected boolean needLevelLoad(long id) {
        // Reports a load as needed for every id.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }
}
