/* Stand-in for the release shrinker's name of a future's completer, handed on to CompletableFuture. */
package r;

import java.util.concurrent.CompletableFuture;

public final class i {
    public final CompletableFuture<Object> future = new CompletableFuture<>();

    public boolean a(Object result) {
        return future.complete(result);
    }

    public boolean b(Throwable error) {
        return future.completeExceptionally(error);
    }
}
