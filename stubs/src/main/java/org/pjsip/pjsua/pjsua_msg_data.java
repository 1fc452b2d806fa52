// Stands in for the SIP stack: pjsua's message data type (used as a parameter type only).
package org.pjsip.pjsua;

public class pjsua_msg_data {
}
