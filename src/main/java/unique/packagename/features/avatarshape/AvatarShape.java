package unique.packagename.features.avatarshape;

/**
 * Shape of the avatars; FeaturesManager only declares a field of this type.
 */
public class AvatarShape {
}
