// Stands in for the indoor positioning SDK's list mapper: a JSON array to a list, element by element.
package es.zaltaren.sdk.internal;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class ListMapper<T> implements Mapper<List<T>> {
    private final Mapper<T> elementMapper;

    public ListMapper(Mapper<T> elementMapper) {
        this.elementMapper = elementMapper;
    }

    @Override
    public List<T> map(Object json) throws JSONException {
        JSONArray array = (JSONArray) json;
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(elementMapper.map(array.get(i)));
        return list;
    }
}
