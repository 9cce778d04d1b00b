// Stand-in for the Agora Chat SDK (not served here): extra information of a forced logout.
package io.agora.chat;

public class LoginExtensionInfo {
}
