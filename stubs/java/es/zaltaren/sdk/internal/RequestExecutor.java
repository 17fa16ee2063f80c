// Stands in for the indoor positioning SDK's request executor: runs a request (or reuses its cached
// answer) and hands the result to a handler.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.utils.Handler;

import java.util.Arrays;
import java.util.Map;

public class RequestExecutor {
    @SuppressWarnings("unchecked")
    public void execute(RequestContext context, Handler handler, ApiRequest<?> request, String[] keys,
                        Map<String, Object> cache) {
        Object result;
        try {
            result = run(context, request, keys, cache);
        } catch (Exception e) {
            handler.onFailure(SdkUtils.createError(8001, request.name + ": " + e));
            return;
        }
        handler.onSuccess(result);
    }

    public Object run(RequestContext context, ApiRequest<?> request, String[] keys,
                      Map<String, Object> cache) throws Exception {
        String key = request.name + Arrays.toString(keys);
        if (request.policy == RequestPolicy.Type.CACHE_FIRST && cache.containsKey(key)) return cache.get(key);
        Object result = request.load(context);
        cache.put(key, result);
        return result;
    }
}
