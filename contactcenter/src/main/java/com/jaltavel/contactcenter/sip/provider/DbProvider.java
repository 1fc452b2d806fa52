package com.jaltavel.contactcenter.sip.provider;

import com.normetix.db.DBProvider;

/**
 * Normetix's DBProvider
 */

public class DbProvider extends DBProvider {
}
