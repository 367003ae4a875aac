/*
 * Callback that receives translation events. It can be written as a lambda.
 */
package dev.santi.modpacktranslator.api;

@FunctionalInterface
public interface TranslationEventListener {
    void onTranslationEvent(TranslationEvent event);
}
