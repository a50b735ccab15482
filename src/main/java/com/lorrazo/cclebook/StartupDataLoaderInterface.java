/*
 * Three startup loading hooks, run in order: begin, do, finish.
 */
package com.lorrazo.cclebook;

interface StartupDataLoaderInterface {
    void beginLoading();

    void doLoading();

    void finishLoading();
}
