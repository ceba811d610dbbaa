// Platform stand-in: a governance record defined outside the governance module.
package kd.bos.govern;

public abstract class ExtensionGovernPoJo extends GovernPoJo {
}
