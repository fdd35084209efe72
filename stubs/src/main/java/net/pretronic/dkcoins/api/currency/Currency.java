// Stand-in for the DKCoins plug-in's API (not served here).
package net.pretronic.dkcoins.api.currency;

public interface Currency {
}
