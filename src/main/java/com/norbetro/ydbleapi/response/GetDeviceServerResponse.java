package com.norbetro.ydbleapi.response;

import java.util.HashMap;

/**
 * The lock's answer to get_dev_server: the services it offers, kept as the lock sends them so
 * that they reach the server unchanged (register_remote_service).
 */
public class GetDeviceServerResponse extends HashMap<String, Object> {
}
