// Stand-in for the Zendesk SDK's Identity (zendesk.core.Identity), which no registry here serves.
// It talks to no network.
package zendesk.core;

public interface Identity {
}
