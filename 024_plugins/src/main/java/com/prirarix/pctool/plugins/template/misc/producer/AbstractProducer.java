/*
 * Empty generic base that producers extend to implement IProducer.
 */
package com.prirarix.pctool.plugins.template.misc.producer;

public abstract class AbstractProducer<T> implements IProducer<T> {}
