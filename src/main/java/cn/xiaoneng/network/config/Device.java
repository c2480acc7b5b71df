package cn.xiaoneng.network.config;

/**
 * The client device; the config carries it and nothing reads it yet.
 */
public class Device {
}
