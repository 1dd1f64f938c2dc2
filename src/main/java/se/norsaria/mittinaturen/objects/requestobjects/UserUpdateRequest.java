package se.norsaria.mittinaturen.objects.requestobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Named only in NatureInterfaces' signatures; it carries no fields. The class annotation lets
 * Jackson write it as an empty object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserUpdateRequest {
}
