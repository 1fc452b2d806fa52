package com.jaltavel.contactcenter.sip.provider;

/**
 * Normetix's PreferenceProvider
 */
public class PreferenceProvider extends com.normetix.service.PreferenceProvider {
}
