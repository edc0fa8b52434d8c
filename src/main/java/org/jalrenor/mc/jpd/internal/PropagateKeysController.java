/*
 * Uploads every requested trusted key to every online JPD and gathers a report for each upload.
 * triggerPropagateKeys splits the stored JPDs by status, starts one upload per online JPD and key
 * through handlePropagateRequests, and then waits on each future in turn. Upload callbacks run
 * handleSuccess or handleError, which append to a shared synchronized list. After the waits, one
 * snapshot of that list supplies the details, and getFullStatus derives the overall status from
 * it. Offline JPDs are only logged and leave no entry.
 */
package org.jalrenor.mc.jpd.internal;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.mc.clients.JpdClients;
import org.jalrenor.mc.clients.rest.RestCallbacks;
import org.jalrenor.mc.clients.rest.Timeouts;
import org.jalrenor.mc.jpd.model.Jpd;
import org.jalrenor.mc.jpd.repository.JpdReadRepository;

@Slf4j
public class PropagateKeysController {

    private final JpdReadRepository jpdReadRepository;
    private final JpdClients jpdClients;
    /**
     * Read once at construction; it bounds each single wait in waitForFutureToComplete, not the
     * whole run.
     */
    private final int asyncTimeoutMillis;

    @Inject
    public PropagateKeysController(JpdReadRepository jpdReadRepository,
                                   JpdClients jpdClients,
                                   Timeouts timeouts) {
        this.jpdReadRepository = jpdReadRepository;
        this.jpdClients = jpdClients;
        this.asyncTimeoutMillis = timeouts.getAsyncTimeoutMillis();
    }

    public JpdPropagateKeysFullResponse triggerPropagateKeys(JpdPropagateKeysRequest request) {
        var results = Collections.synchronizedList(new ArrayList<JpdPropagateKeysResponse>());

        // A JPD with a null status falls into the false (offline) partition, together with any JPD
        // whose code is not ONLINE.
        var onlineOfflineJpds = jpdReadRepository.findAll()
                .stream()
                .collect(Collectors.partitioningBy(jpd -> jpd.getStatus() != null && jpd.getStatus().getCode() == Jpd.JpdStatusCode.ONLINE));

        // Every upload is issued while this list is collected, before any wait starts; for
        // example, 3 online JPDs and 2 keys give 6 futures.
        var futures = onlineOfflineJpds.get(true).stream()
                .flatMap(jpd -> handlePropagateRequests(jpd, request, results).stream())
                .collect(Collectors.toList());

        onlineOfflineJpds.get(false).forEach(jpd -> log.warn("JPD {} is offline, skipping key propagation", jpd.getName()));

        // Waits run one after another, and each gets its own timeout from the moment it starts. So
        // 6 uploads that never finish, with a 5000 ms timeout, can hold this call for about 30 s.
        futures.forEach(this::waitForFutureToComplete);

        // A timed-out upload may still add its result, so details and status are taken from one
        // copy made under the list's lock.
        var finalResults = List.copyOf(results);
        return JpdPropagateKeysFullResponse.builder()
                .details(finalResults)
                .status(getFullStatus(finalResults))
                .build();
    }

    private List<CompletableFuture<Void>> handlePropagateRequests(Jpd jpd,
                                                                  JpdPropagateKeysRequest request,
                                                                  List<JpdPropagateKeysResponse> results) {
        return request.getKeys().stream()
                .map(propagateKey -> handlePropagateRequest(jpd, propagateKey, results))
                .collect(Collectors.toList());
    }

    private CompletableFuture<Void> handlePropagateRequest(Jpd jpd,
                                                           JpdPropagateKeysRequest.PropagateKeyRequest propagateKeyRequest,
                                                           List<JpdPropagateKeysResponse> results) {
        // The success callback ignores the JPD's response body and records the alias taken from
        // the request.
        return jpdClients.get(jpd.getUrl())
                .trustedKey()
                .uploadKey(JpdPropagateKeyMapper.INSTANCE.map(propagateKeyRequest),
                           RestCallbacks.delegate(
                                   trustedKeyResponse -> handleSuccess(jpd, results, propagateKeyRequest.getAlias()),
                                   error -> handleError(jpd, results, propagateKeyRequest.getAlias(), error)
                           ));
    }

    /**
     * Appends a FAILURE entry to the shared list with the error's message, which is null when the
     * exception has none. The JPD id is prefixed, so id 7 becomes JPD-7.
     */
    void handleError(Jpd jpd,
                     List<JpdPropagateKeysResponse> results,
                     String alias,
                     Exception error) {
        log.warn("Failed to propagate key: {}", error.getMessage(), error);
        results.add(JpdPropagateKeysResponse.builder()
                                            .jpdId("JPD-" + jpd.getId())
                                            .name(jpd.getName())
                                            .keyAlias(alias)
                                            .status(PropagateKeyStatus.FAILURE)
                                            .message(error.getMessage())
                                            .build());
    }

    /**
     * Success entries leave message null and use the same JPD- id prefix as handleError.
     */
    void handleSuccess(Jpd jpd,
                       List<JpdPropagateKeysResponse> results,
                       String alias) {
        log.debug("Successfully upload key: {}", alias);
        results.add(JpdPropagateKeysResponse.builder()
                                            .jpdId("JPD-" + jpd.getId())
                                            .name(jpd.getName())
                                            .keyAlias(alias)
                                            .status(PropagateKeyStatus.SUCCESS)
                                            .build());
    }

    private void waitForFutureToComplete(CompletableFuture<Void> future) {
        try {
            // handle turns both success and failure into a null result, so join here can throw
            // only when the timeout fires.
            var safeFuture = neverFailingFuture(future);
            // orTimeout acts on the derived future, so a timeout ends the wait but does not stop
            // the upload itself.
            safeFuture.orTimeout(asyncTimeoutMillis, TimeUnit.MILLISECONDS).join();
        } catch (CompletionException e) {
            // A timeout arrives as a CompletionException wrapping a TimeoutException and is only
            // logged. That upload has no entry unless its callback runs before the snapshot is
            // taken.
            log.warn("Unexpected error: {}", e.getMessage(), e);
        }
    }

    private CompletableFuture<Void> neverFailingFuture(CompletableFuture<Void> future) {
        return future.handle((success, throwable) -> null);
    }

    /**
     * Zero successes gives FAILURE, which includes an empty list when no JPD is online or no keys
     * were sent. For example, 3 successes out of 4 gives PARTIAL_SUCCESS, and 4 out of 4 gives
     * SUCCESS.
     */
    private PropagateKeyStatus getFullStatus(List<JpdPropagateKeysResponse> responses) {
        var count = responses.stream()
                .filter(response -> response.getStatus() == PropagateKeyStatus.SUCCESS)
                .count();
        if (count == 0) {
            return PropagateKeyStatus.FAILURE;
        }
        if (count == responses.size()) {
            return PropagateKeyStatus.SUCCESS;
        }
        return PropagateKeyStatus.PARTIAL_SUCCESS;
    }
}
