package at.draverel.esl.admin.platform.config.vpn;

/**
 * VPN client settings of the appliance; only named as a configuration kind.
 */
public class ClientVPNConfiguration {
}
