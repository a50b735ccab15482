// Stand-in for the look choice of ShareSDK's one-key share panel (served only from Mob's own repository).
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
    CLASSIC
}
