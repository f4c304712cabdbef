/*
 * Wraps an HTTP request so that given header and parameter values replace or add to the request's
 * own. Header lookups try a case-insensitive map of the given values first and fall back to the
 * wrapped request. Parameters are merged once, at construction, into a private map that every
 * parameter getter reads. Instances come only from create, which turns null maps into empty ones.
 */
package rallemex.iccube.server.mcp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * The request as the sign-in filters see it for an MCP token: the headers and parameters the user
 * signed in with (carried by the token) stand over the request's own.
 */
public class MCPWrappedServletRequest extends HttpServletRequestWrapper {

    /**
     * Case-insensitive, so a given "authorization" entry also answers lookups of "Authorization".
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String[]> params;

    private MCPWrappedServletRequest(HttpServletRequest request, Map<String, String> headers, Map<String, String> params) {
        super(request);
        this.headers.putAll(headers);
        // Taken at construction, so the wrapper reads this map and not the request's parameters.
        this.params = new HashMap<>(request.getParameterMap());
        // A given value replaces all request values of that name: for ?x=1&x=2 and params {x:
        // "3"}, x gives ["3"].
        params.forEach((name, value) -> this.params.put(name, new String[]{value}));
    }

    public static HttpServletRequest create(HttpServletRequest request, @Nullable Map<String, String> headers, @Nullable Map<String, String> params) {
        return new MCPWrappedServletRequest(request, headers != null ? headers : Map.of(), params != null ? params : Map.of());
    }

    @Override
    public String getHeader(String name) {
        return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        // An overridden header yields exactly one value even if the request sends several under
        // that name.
        return headers.containsKey(name) ? Collections.enumeration(Set.of(headers.get(name))) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // Given names come first in case-insensitive sorted order, then request names not
        // shadowed: request "Host" is dropped when "host" is given, and the given spelling is
        // kept.
        Set<String> names = new LinkedHashSet<>(headers.keySet());
        Collections.list(super.getHeaderNames()).stream().filter(name -> !headers.containsKey(name)).forEach(names::add);
        return Collections.enumeration(names);
    }

    @Override
    public String getParameter(String name) {
        String[] values = params.get(name);
        // An empty value array gives null, as a missing name does.
        return values != null && values.length > 0 ? values[0] : null;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // A read-only view of the merged map, not of the request's own map.
        return Collections.unmodifiableMap(params);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(params.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        return params.get(name);
    }
}
