/*
 * Collects the non-null @PathParam arguments of the intercepted call by parameter name and puts
 * them into the MDC during the call. Those keys are removed afterwards, also on exceptions. If the
 * call returns StreamingOutput, the output is wrapped so the same entries are put again while it
 * writes, because writing happens after invoke has returned and cleared them.
 */
package com.epages.ws.rs.log;

import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.StreamingOutput;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.MDC;

/**
 * Runs a {@link LoggingCtx} method, and the output it streams, with its path parameters in the MDC.
 */
public class LoggingCtxInterceptor implements MethodInterceptor {

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		final Map<String, String> ctx = pathParams(invocation);
		put(ctx);
		try {
			final Object result = invocation.proceed();
			if (!(result instanceof StreamingOutput)) {
				return result;
			}
			return (StreamingOutput) output -> {
				put(ctx);
				try {
					((StreamingOutput) result).write(output);
				} finally {
					remove(ctx);
				}
			};
		} finally {
			remove(ctx);
		}
	}

	private static Map<String, String> pathParams(MethodInvocation invocation) {
		Map<String, String> ctx = new LinkedHashMap<>();
		Annotation[][] annotations = invocation.getMethod().getParameterAnnotations();
		for (int i = 0; i < annotations.length; i++) {
			for (Annotation annotation : annotations[i]) {
				// Arguments line up with the parameter annotations by index; e.g.
				// get(@PathParam("id") Long id) called with 42 puts id=42.
				Object value = invocation.getArguments()[i];
				if (annotation instanceof PathParam && value != null) {
					ctx.put(((PathParam) annotation).value(), value.toString());
				}
			}
		}
		return ctx;
	}

	private static void put(Map<String, String> ctx) {
		for (Map.Entry<String, String> e : ctx.entrySet()) {
			MDC.put(e.getKey(), e.getValue());
		}
	}

	private static void remove(Map<String, String> ctx) {
		// Removes only these keys, so MDC entries set elsewhere stay.
		for (String key : ctx.keySet()) {
			MDC.remove(key);
		}
	}
}
