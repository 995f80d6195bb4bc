/*
 * Binder that returns the service object itself, which works only for clients in the same process.
 */
package com.mivorio.dev5.app197875;

import android.os.Binder;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder
{
 private final T service;

 public ServiceBinder(final T service)
 {
  this.service = service;
 }

 public T getService()
 {
  return service;
 }
}
