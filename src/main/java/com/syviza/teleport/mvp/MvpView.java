package com.syviza.teleport.mvp;

/**
 * Marker interface that represents the View in MVP.
 */
public interface MvpView
{
}
