package ZenlaRo;

/**
 * One name=value pair of the SSOProperties setting.
 */
public class SsoProperty {
    public String name;
    public String value;

    public SsoProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
