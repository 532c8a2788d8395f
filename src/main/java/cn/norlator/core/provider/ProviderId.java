/*
 * Providers that a ProviderModel in a manifest can name.
 */
package cn.norlator.core.provider;

public enum ProviderId {
    DASHSCOPE, OPENAI
}
