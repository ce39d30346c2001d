/*
 * Two runtime languages an instance can have: Java or .NET.
 */
package portal.domain.instance;

public enum InstanceRuntimeLanguage {
    JAVA,
    DOTNET,

}
