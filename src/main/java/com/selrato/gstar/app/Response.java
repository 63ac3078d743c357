/*
 * Marks a request result whose text form comes from toString.
 */
package com.selrato.gstar.app;

public interface Response {
    public String toString();
}
