package com.drarafen.mais.nativeapp;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Gets Play Integrity standard tokens. A single provider-preparation task is cached for each cloud
 * project number, and the synchronized preparation method guards the cached task and its project
 * number. warmUp starts that task early and swallows errors. token waits on the task, then on a
 * token request, off the main thread within one shared deadline. It re-prepares and retries once,
 * only for the provider-invalid code. Every failure becomes a NativeIntegrity.Failure with a short
 * code.
 */
final class PlayIntegrityClient implements NativeIntegrity.Client {
  private static final long ACTION_TIMEOUT_MS = 15_000;
  private final StandardIntegrityManager manager;
  private final long actionTimeoutMs;
  private Task<StandardIntegrityManager.StandardIntegrityTokenProvider> preparation;
  private long preparedProject;

  PlayIntegrityClient(Context context) { this(IntegrityManagerFactory.createStandard(context.getApplicationContext())); }
  PlayIntegrityClient(StandardIntegrityManager manager) { this(manager, ACTION_TIMEOUT_MS); }
  PlayIntegrityClient(StandardIntegrityManager manager, long timeoutMs) {
    // The timeout must lie in (0, 15000] ms, so callers can shorten the wait but not extend it.
    if (timeoutMs <= 0 || timeoutMs > ACTION_TIMEOUT_MS) throw new IllegalArgumentException("Invalid action timeout");
    this.manager = manager;
    this.actionTimeoutMs = timeoutMs;
  }

  private synchronized Task<StandardIntegrityManager.StandardIntegrityTokenProvider> preparation(NativeIntegrity.Config config, boolean force) {
    // Reuse the pending or prepared provider unless forced, the project changed, or it failed.
    if (force || preparation == null || preparedProject != config.cloudProjectNumber ||
        (preparation.isComplete() && !preparation.isSuccessful())) {
      // The project number is stored with the task so that a config naming another project forces
      // a new preparation.
      preparedProject = config.cloudProjectNumber;
      preparation = manager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
          .setCloudProjectNumber(config.cloudProjectNumber).build());
    }
    return preparation;
  }

  @Override
  public void warmUp(NativeIntegrity.Config config) {
    // No preparation starts when integrity is off or the config is invalid. A RuntimeException is
    // swallowed, so warmUp never throws.
    if (config.mode == NativeIntegrity.Mode.OFF || !config.valid) return;
    try { preparation(config, false); } catch (RuntimeException ignored) { /* Opaque failure stays local */ }
  }

  @Override
  public String token(NativeIntegrity.Config config, String requestHash) throws NativeIntegrity.Failure {
    // Tasks.await must not run on the main thread, so a main-thread call is refused up front.
    if (Looper.myLooper() == Looper.getMainLooper()) throw new NativeIntegrity.Failure("INTEGRITY_UNAVAILABLE");
    // One deadline spans both attempts and both awaits. If preparation takes 9 s, the token
    // request gets at most the remaining 6 s.
    long deadline = SystemClock.elapsedRealtime() + actionTimeoutMs;
    for (int attempt = 0; attempt < 2; attempt++) {
      try {
        // The second attempt forces a fresh preparation, replacing the cached task.
        Task<StandardIntegrityManager.StandardIntegrityTokenProvider> preparedTask = preparation(config, attempt > 0);
        StandardIntegrityManager.StandardIntegrityTokenProvider cachedProvider =
            Tasks.await(preparedTask, remaining(deadline), TimeUnit.MILLISECONDS);
        return Tasks.await(cachedProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
            .setRequestHash(requestHash)
            .build()), remaining(deadline), TimeUnit.MILLISECONDS).token();
      } catch (ExecutionException e) {
        Throwable cause = e.getCause();
        if (!(cause instanceof StandardIntegrityException)) throw new NativeIntegrity.Failure("INTEGRITY_UNAVAILABLE");
        int code = ((StandardIntegrityException) cause).getErrorCode();
        // Only the first attempt retries. If the same code comes back on the second, it is thrown
        // as "PLAY_" plus the code.
        if (attempt == 0 && code == -19) // token provider invalid
          continue; // Consume only provider invalidation; network and Play errors are bounded failures.
        throw new NativeIntegrity.Failure("PLAY_" + code);
      } catch (TimeoutException e) {
        throw new NativeIntegrity.Failure("INTEGRITY_TIMEOUT");
      } catch (InterruptedException e) {
        // Restores the interrupt flag that InterruptedException cleared, so callers still see the
        // interruption.
        Thread.currentThread().interrupt();
        throw new NativeIntegrity.Failure("INTEGRITY_INTERRUPTED");
      } catch (RuntimeException e) {
        throw new NativeIntegrity.Failure("INTEGRITY_UNAVAILABLE");
      }
    }
    throw new NativeIntegrity.Failure("INTEGRITY_UNAVAILABLE");
  }

  private static long remaining(long deadline) throws TimeoutException {
    long value = deadline - SystemClock.elapsedRealtime();
    // A spent deadline surfaces as TimeoutException, which token maps to INTEGRITY_TIMEOUT.
    if (value <= 0) throw new TimeoutException();
    return value;
  }
}
