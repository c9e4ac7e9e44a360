/*
 * A generic builder contract whose build method yields the finished T.
 */
package com.epages.commons.builder;

public interface IBuilder<T> {

	T build();
}
