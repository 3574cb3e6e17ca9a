/*
 * Keeps the service and the path of a loaded cache file deleted after a merge, and is given to
 * FileDeleteTask as its callback; onResult does nothing.
 */
package com.mivorio.dev540689.app539132;

final class DeleteCallbackImpl implements FileDeleteTask.DeleteCallback{
    final AudioCacheService service;
    final String path;

    DeleteCallbackImpl(AudioCacheService service, String path) {
        super();
        this.service = service;
        this.path = path;
    }

    @Override
    public void onResult(boolean success) {

    }
}
