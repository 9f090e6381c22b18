/*
 * Binder that AbstractSeedKeyService.onBind returns. Each call the stub decodes is forwarded
 * unchanged to the owning service's protected methods, so subclasses change behaviour there rather
 * than here.
 */
package com.pelvono.plasma;

public class AbstractSeedKeyService$AbstractSeedKeyServiceBinder extends
        AIDLSeedKeyService$Stub {
    final AbstractSeedKeyService service;

    public AbstractSeedKeyService$AbstractSeedKeyServiceBinder(
            AbstractSeedKeyService service) {
        this.service = service;
    }

    @Override
    public byte[] getKey(int id, byte[] seed) {
        return this.service.getKey(id, seed);
    }

    @Override
    public void loadLevel(int id, String name, int level,
            byte[] extraBytes) {
        this.service.loadLevel(id, name, level,
                extraBytes);
    }

    @Override
    public boolean needLevelLoad(long id) {
        return this.service.needLevelLoad(id);
    }
}
