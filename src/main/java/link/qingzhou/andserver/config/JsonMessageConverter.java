/*
 * Converts HTTP bodies for the local server in both directions. Incoming bodies are read with
 * Jackson into whatever type the handler parameter declares. Outgoing values are serialized with
 * fastjson.
 */
package link.qingzhou.andserver.config;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.body.JsonBody;
import com.yanzhenjie.andserver.http.ResponseBody;
import com.yanzhenjie.andserver.util.MediaType;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import link.qingzhou.andserver.response.CommonReturnType;

/**
 * 请求体用 Jackson 读成处理器要的类型；返回值写成 JSON（没有返回值的接口写成功结果）
 */
public class JsonMessageConverter implements MessageConverter {
    /**
     * Extra fields in a request body are ignored instead of failing the call.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public ResponseBody convert(Object output, MediaType mediaType) {
        // A null return, as from void handlers, becomes the generic success result, so the client
        // always gets JSON.
        return new JsonBody(JSON.toJSONString(output == null ? CommonReturnType.success() : output));
    }

    @Override
    public <T> T convert(InputStream stream, MediaType mediaType, Type type) throws IOException {
        // constructType keeps generic parameters, so a handler taking a parameterized type such as
        // a List of some element class receives typed elements.
        return mapper.readValue(stream, mapper.constructType(type));
    }
}
