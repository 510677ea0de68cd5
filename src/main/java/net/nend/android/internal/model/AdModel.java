package net.nend.android.internal.model;

/**
 * What an ad request's reply is parsed into.
 */
public interface AdModel {
}
