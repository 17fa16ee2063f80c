// Stands in for the indoor positioning SDK's API request: what to fetch and how to read the answer.
package es.zaltaren.sdk.internal;

public class ApiRequest<T> {
    public final NetworkClient client;
    public final RequestPolicy.Type policy;
    public final String url;
    public final Session session;
    public final Object body;
    public final ResponseConverter converter;
    public final Mapper<T> mapper;
    public final String name;

    public ApiRequest(NetworkClient client, RequestPolicy.Type policy, String url, Session session,
                      Object body, ResponseConverter converter, Mapper<T> mapper, String name) {
        this.client = client;
        this.policy = policy;
        this.url = url;
        this.session = session;
        this.body = body;
        this.converter = converter;
        this.mapper = mapper;
        this.name = name;
    }

    public T load(RequestContext context) throws Exception {
        return mapper.map(converter.convert(client.get(context, url)));
    }
}
